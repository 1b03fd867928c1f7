/*
 * Stores a row's variables with float weights. The same slot in variableIds, weights and
 * nextIndices forms one node, head starts the chain and -1 ends it. add and accumulate keep
 * ascending id order and call addToRow for new entries, while removeVariable and accumulate call
 * removeFromRow only when update is set. Slots are handed out after tail until the arrays are
 * full, then taken from freed slots, and all three arrays double together when no slot is left.
 * Each walk of the chain stops after size steps, so size must match the chain length.
 */
package solver;

import com.google.android.gms.internal.play_billing.o_2;

import java.util.Arrays;

// Row variables kept as a linked list over parallel arrays, ordered by variable id.
public final class WeightedRow implements LinearRow.RowVariables {
    /**
     * When this is -1, add and accumulate write the new node to slot 0, whatever tail holds.
     */
    public int head = -1;
    public int size = 0;
    /**
     * The last slot handed out in sequence, -1 before the first; once full is set, it instead
     * names a slot to try reusing.
     */
    public int tail = -1;
    public int capacity = 8;
    /**
     * Set when sequential allocation passes the end of the arrays; cleared by growth and by clear.
     */
    public boolean full = false;
    public final LinearRow system;
    public int[] nextIndices = new int[8];
    public final o_2 pool;
    public float[] weights = new float[8];
    /**
     * removeVariable writes -1 here so the free-slot scan can find the slot; slots never used keep
     * 0.
     */
    public int[] variableIds = new int[8];

    public WeightedRow(LinearRow system, o_2 pool) {
        this.system = system;
        this.pool = pool;
    }

    /**
     * Unlinks the variable's node and returns its weight, or returns 0 when the variable is
     * absent. On a hit, usageCount always drops, and removeFromRow runs only when update is true.
     */
    @Override
    public final float removeVariable(SolverVariable variable, boolean update) {
        int current = head;
        if (current != -1) {
            int removedIndex = 0;
            int previousIndex = -1;
            while (current != -1 && removedIndex < size) {
                if (variableIds[current] == variable.id) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previousIndex] = nextIndices[current];
                    }
                    if (update) variable.removeFromRow(system);
                    variable.usageCount--;
                    size--;
                    variableIds[current] = -1;
                    // Pointing tail at the freed slot makes the next insert reuse it, because the
                    // allocator checks for -1 at tail.
                    if (full) tail = current;
                    return weights[current];
                }
                previousIndex = current;
                current = nextIndices[current];
                removedIndex++;
            }
        }
        return 0.0F;
    }

    @Override
    public final int getSize() { return size; }

    /**
     * Walks from head to the given position in id order, so the cost grows with the index; returns
     * null when the index is negative or not below size.
     */
    @Override
    public final SolverVariable getVariable(int index) {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            if (i == index) return ((SolverVariable[]) pool.d)[variableIds[current]];
            current = nextIndices[current];
            i++;
        }
        return null;
    }

    /**
     * Calls removeFromRow for each listed variable, skipping null lookups, then empties the chain
     * without wiping the arrays.
     */
    @Override
    public final void clear() {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            SolverVariable variable = ((SolverVariable[]) pool.d)[variableIds[current]];
            if (variable != null) variable.removeFromRow(system);
            current = nextIndices[current];
            i++;
        }
        size = 0;
        head = -1;
        tail = -1;
        full = false;
    }

    @Override
    public final void negate() {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            weights[current] *= -1.0F;
            current = nextIndices[current];
            i++;
        }
    }

    @Override
    public final float getWeight(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) return weights[current];
            current = nextIndices[current];
        }
        return 0.0F;
    }

    /**
     * With w as the weight of the constraint's variable here, removes that variable and
     * accumulates each term of the other row times w. Example: this row {x:2, y:1} and a
     * constraint on x with row {y:3, z:-1} give w=2, y=7 and z=-2. Returns w, which is 0 when the
     * variable is absent.
     */
    @Override
    public final float pivot(LinearRow newConstraint, boolean update) {
        SolverVariable variable = newConstraint.variable;
        float weight = getWeightOf(variable);
        removeVariable(newConstraint.variable, update);
        LinearRow.RowVariables vars = newConstraint.variables;
        int size = vars.getSize();
        for (int i = 0; i < size; i++) {
            SolverVariable sv = vars.getVariable(i);
            float newValue = vars.getWeightOf(sv) * weight;
            accumulate(sv, newValue, update);
        }
        return weight;
    }

    /**
     * Sets rather than adds: an existing entry is overwritten without changing usageCount, and a
     * zero weight removes the variable with update true.
     */
    @Override
    public final void add(SolverVariable variable, float weight) {
        if (weight == 0.0F) {
            removeVariable(variable, true);
            return;
        }
        int current = head;
        if (current == -1) {
            head = 0;
            weights[head] = weight;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(system);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
        } else {
            int previousIndex = -1;
            int i = current;
            int j = 0;
            while (i != -1 && j < size) {
                if (variableIds[i] == variable.id) {
                    weights[i] = weight;
                    return;
                }
                // Because ids ascend along the chain, this ends on the last smaller id. Example:
                // for ids 2, 5 and 9, a new id of 7 is linked after 5, and a new id of 1 becomes
                // head.
                if (variableIds[i] < variable.id) {
                    previousIndex = i;
                }
                i = nextIndices[i];
                j++;
            }
            // Takes the slot after tail; once full, it takes tail's slot only if that slot holds
            // -1, and otherwise goes past the end to force a scan or growth.
            int nextTail = tail + 1;

            if (full) nextTail = variableIds[tail] != -1 ? variableIds.length : tail;

            int index = nextTail;
            if (nextTail >= variableIds.length && size < variableIds.length) {
                for (int k = 0; k < variableIds.length; k++) {
                    if (variableIds[k] == -1) {
                        nextTail = k;
                        index = nextTail;
                        break;
                    }
                }
            }
            // With no free slot, capacity doubles and the node goes at the old length. Example:
            // with 8 slots in use, index is 8, the arrays grow to 16 and tail ends at 8.
            if (index >= variableIds.length) {
                index = variableIds.length;
                capacity *= 2;
                full = false;
                tail = index - 1;
                weights = Arrays.copyOf(weights, capacity);
                variableIds = Arrays.copyOf(variableIds, capacity);
                nextIndices = Arrays.copyOf(nextIndices, capacity);
            }
            variableIds[index] = variable.id;
            weights[index] = weight;
            if (previousIndex != -1) {
                nextIndices[index] = nextIndices[previousIndex];
                nextIndices[previousIndex] = index;
            } else {
                nextIndices[index] = head;
                head = index;
            }
            variable.usageCount++;
            variable.addToRow(system);
            size++;
            if (!full) tail++;
            if (size >= variableIds.length) full = true;
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
        }
    }

    @Override
    public final float getWeightOf(SolverVariable variable) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) return weights[current];
            current = nextIndices[current];
        }
        return 0.0F;
    }

    @Override
    public final boolean hasVariable(SolverVariable variable) {
        int current = head;
        if (current == -1) return false;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) return true;
            current = nextIndices[current];
        }
        return false;
    }

    /**
     * A zero divisor throws nothing and leaves infinite or NaN weights.
     */
    @Override
    public final void divide(float weight) {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            weights[current] /= weight;
            current = nextIndices[current];
            i++;
        }
    }

    /**
     * Adds to the variable's weight, or creates the entry. Contributions under 0.001 in magnitude
     * are dropped, and a sum within 0.001 of zero is unlinked. Example: 0.5 plus -0.4996 leaves
     * about 0.0004, so the entry is removed.
     */
    @Override
    public final void accumulate(SolverVariable variable, float weight, boolean update) {
        if (weight > -0.001F && weight < 0.001F) return;
        int current = head;
        if (current == -1) {
            head = 0;
            weights[head] = weight;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(system);
            size++;

            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }

        int previousIndex = -1;
        int i = current;
        int j = 0;
        while (i != -1 && j < size) {
            if (variableIds[i] == variable.id) {
                weights[i] += weight;
                if (weights[i] > -0.001F && weights[i] < 0.001F) weights[i] = 0.0F;
                if (weights[i] == 0.0F) {
                    if (i == head) {
                        head = nextIndices[i];
                    } else {
                        nextIndices[previousIndex] = nextIndices[i];
                    }
                    if (update) variable.removeFromRow(system);
                    if (full) tail = i;
                    variable.usageCount--;
                    size--;
                }
                return;
            }
            if (variableIds[i] < variable.id) previousIndex = i;
            i = nextIndices[i];
            j++;
        }
        // Picks the slot and grows the arrays by the same steps as add.
        int nextTail = tail + 1;

        if (full) nextTail = variableIds[tail] != -1 ? variableIds.length : tail;

        int index = nextTail;
        if (nextTail >= variableIds.length && size < variableIds.length) {
            for (int k = 0; k < variableIds.length; k++) {
                if (variableIds[k] == -1) {
                    nextTail = k;
                    index = nextTail;
                    break;
                }
            }
        }
        if (index >= variableIds.length) {
            index = variableIds.length;
            capacity *= 2;
            full = false;
            tail = index - 1;
            weights = Arrays.copyOf(weights, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[index] = variable.id;
        weights[index] = weight;
        if (previousIndex != -1) {
            nextIndices[index] = nextIndices[previousIndex];
            nextIndices[previousIndex] = index;
        } else {
            nextIndices[index] = head;
            head = index;
        }

        variable.usageCount++;
        variable.addToRow(system);
        size++;
        if (!full) tail++;
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Lists each node in id order as " -> weight : variable"; an empty row gives an empty string.
     */
    @Override
    public final String toString() {
        String result = "";
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            result += " -> ";
            result += weights[current] + " : ";
            result += ((SolverVariable[]) pool.d)[variableIds[current]];
            current = nextIndices[current];
            i++;
        }
        return result;
    }
}
