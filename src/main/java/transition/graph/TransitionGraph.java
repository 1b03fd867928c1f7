package transition.graph;

import java.util.ArrayList;

/**
 * Graph driven transition manager.
 *
 * Nodes represent states. Edges connect one node with another, representing transitions.
 * An edge is either automatic, triggered by a named trigger, or tied to an entrance marker.
 */
public final class TransitionGraph {

    public static class EntranceMarker {
    }

    /**
     * A named trigger. Marks matching outgoing edges of active nodes as done.
     */
    public static final class Trigger {
        public final String name;

        public Trigger(String name) {
            this.name = name;
        }
    }

    /**
     * An edge in the graph, connecting two nodes.
     */
    public static final class Edge {

        /**
         * The origin node of the edge.
         */
        public final Node from;

        /**
         * The target node of the edge.
         */
        public final Node to;

        public final Trigger trigger;

        public final EntranceMarker callback;

        /**
         * 0 means pending, 1 means done; only done edges count toward activating the target node.
         */
        public int state;

        /**
         * Create an automatic edge.
         */
        public Edge(Node from, Node to) {
            this.state = 0;
            this.from = from;
            this.to = to;
            this.trigger = null;
            this.callback = null;
        }

        /**
         * Create an edge tied to an entrance marker.
         */
        public Edge(Node from, Node to, EntranceMarker Callback)
        {
            this.state = 0;
            // Rejecting null keeps each edge's kind unambiguous, which toString relies on to label
            // it.
            if (Callback == null) throw new IllegalArgumentException();
            this.from = from;
            this.to = to;
            this.trigger = null;
            this.callback = Callback;
        }

        /**
         * Create a triggered edge.
         */
        public Edge(Node from, Node to, Trigger trigger) {
            this.state = 0;
            if (trigger == null) throw new IllegalArgumentException();
            this.from = from;
            this.to = to;
            this.trigger = trigger;
            this.callback = null;
        }

        @Override
        public String toString() {
            String reason = "auto";
            if (trigger != null) {
                reason = trigger.name;
            } else if (callback != null) {
                reason = "EntranceTransitionNotSupport";
            }
            // For example, an automatic edge from A to B prints [A -> B <auto>].
            return String.format("[%s -> %s <%s>]", from.name, to.name, reason);
        }
    }

    /**
     * Node representing a state.
     *
     * A waiting node becomes active when all its incoming edges are done (requireAll) or when
     * any of them is done; a node without incoming edges becomes active directly.
     */
    public static class Node {
        public final boolean repeatable;
        public final boolean requireAll;
        public final String name;
        public ArrayList<Edge> incoming;
        public ArrayList<Edge> outgoing;
        /**
         * Edges this node has marked done; a non-repeatable node with any done edge ignores
         * further triggers.
         */
        public int doneEdges = 0;
        /**
         * 0 while waiting, 1 once active; advance skips nodes already at 1.
         */
        public int status = 0;

        public Node(String name) {
            // Defaults: not repeatable, and every incoming edge must be done.
            this(name, false, true);
        }

        public Node(String name, boolean repeatable, boolean requireAll) {
            this.name = name;
            this.repeatable = repeatable;
            this.requireAll = requireAll;
        }

        public final void addIncoming(Edge edge) {
            if (incoming == null) {
                incoming = new ArrayList<>();
            }
            incoming.add(edge);
        }

        public final void addOutgoing(Edge edge) {
            if (outgoing == null) {
                outgoing = new ArrayList<>();
            }
            outgoing.add(edge);
        }

        /**
         * Hook called when the node activates, before its automatic edges are marked done.
         */
        public void onReady() {
        }

        @Override
        public String toString() {
            return "[" + name + " " +
                    status +
                    "]";
        }
    }

    /**
     * Nodes waiting for their incoming edges.
     */
    public final ArrayList<Node> waiting = new ArrayList<Node>();

    /**
     * Nodes that have become active.
     */
    public final ArrayList<Node> active = new ArrayList<Node>();

    /**
     * Nodes added to the graph.
     */
    public final ArrayList<Node> pending = new ArrayList<Node>();

    public TransitionGraph() {
    }

    /**
     * Create a new triggered edge joining two nodes.
     */
    public final static void link(Node from, Node to, Trigger trigger) {
        // Only builds triggered edges; automatic and entrance edges must be wired with addIncoming
        // and addOutgoing directly.
        Edge edge = new Edge(from, to, trigger);
        to.addIncoming(edge);
        from.addOutgoing(edge);
    }

    public final void addNode(Node node) {
        if (!pending.contains(node)) {
            pending.add(node);
            waiting.add(node);
        }
    }

    public final void notifyTrigger(Trigger trigger) {
        for (int i = 0; i < active.size(); ) {
            Node node = active.get(i);
            ArrayList<Edge> outgoing = node.outgoing;
            boolean repeatable = node.repeatable;
            if (outgoing != null) {
                if (repeatable || node.doneEdges <= 0) {
                    for (Edge edge : outgoing) {
                        // Triggers match by identity, not name, so two Trigger objects with equal
                        // names are distinct.
                        if (edge.state != 1 && edge.trigger == trigger) {
                            edge.state = 1;
                            ++node.doneEdges;
                            // A non-repeatable node marks at most one matching edge per call.
                            if (!repeatable) {
                                break;
                            }
                        }
                    }
                }
            }
            ++i;
        }
        // Newly done edges may let waiting nodes activate, so advance runs after every trigger.
        advance();
    }

    public final void advance() {
        boolean advancing;
        // Repeats until a full pass activates nothing, so chains of automatic edges resolve in one
        // call.
        do {
            advancing = false;
            Node node;
            // Walks backwards so removing index i does not skip the next node.
            for (int i = waiting.size() - 1; i >= 0; --i) {
                node = waiting.get(i);
                Node waitNode = node;
                if (node.status == 1) {
                    continue;
                }
                ArrayList<Edge> incoming = waitNode.incoming;
                // A node with no incoming edges activates on the first pass.
                if (incoming != null) {
                    if (waitNode.requireAll) {
                        // Every incoming edge must be done
                        boolean allDone = true;
                        for (Edge edge : incoming) {
                            if (edge.state != 1) {
                                allDone = false;
                                break;
                            }
                        }
                        if (!allDone) {
                            continue;
                        }
                    } else {
                        // Any done incoming edge is enough
                        boolean anyDone = false;
                        for (Edge edge : incoming) {
                            if (edge.state == 1) {
                                anyDone = true;
                                break;
                            }
                        }
                        if (!anyDone) {
                            continue;
                        }
                    }
                }
                waitNode.status = 1;
                waitNode.onReady();
                ArrayList<Edge> outgoing = waitNode.outgoing;
                if (outgoing != null) {
                    for (Edge edge : outgoing) {
                        // Only automatic edges are marked done here; triggered ones wait for
                        // notifyTrigger.
                        if (edge.trigger == null && edge.callback == null) {
                            ++waitNode.doneEdges;
                            edge.state = 1;
                            if (!waitNode.repeatable) {
                                break;
                            }
                        }
                    }
                }
                waiting.remove(i);
                active.add(waitNode);
                advancing = true;
            }
        } while (advancing);
    }
}
