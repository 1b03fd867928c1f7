/*
 * Checks a list of components for duplicate providers and dependency cycles, returning normally or
 * throwing. It maps each service key (a dependency plus a set flag) to the nodes of the components
 * providing it, links nodes through their requirements with necessity 0, then repeatedly removes
 * nodes whose dependencies set has become empty and counts them. If that count differs from the
 * list size, it throws DependencyCycleException listing the nodes that are still linked. The
 * ComponentNode edge sets are built and then emptied within a single call.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class DependencyResolver {
    public static void resolve(ArrayList components) {
        // A relationship between Component X and Component Y is represented as a directed edge from X to Y, denoting that X depends on Y.

        // Step 1: Collect the providers for each service.
        HashMap<ServiceKey, Set<ComponentNode>> providerMap = new HashMap<>(components.size());

        // A component can depend on other components only through depending on one of their provided services.
        for (Iterator iter = components.iterator(); iter.hasNext(); ) {
            Component component = (Component) iter.next();
            ComponentNode node = new ComponentNode(component);
            for (Iterator depIter = component.dependencies.iterator(); depIter.hasNext(); ) {
                Dependency dep = (Dependency) depIter.next();

                // The set flag on the key is true when the component's instantiation is nonzero.
                ServiceKey key = new ServiceKey((Dependency<?>) dep,
                        component.instantiation != 0);

                if (!providerMap.containsKey(key)) {
                    providerMap.put(key, new HashSet<>());
                }

                // Only set services may have more than one provider
                Set<ComponentNode> providers = (Set<ComponentNode>) providerMap.get(key);
                // A second provider for a key whose set flag is false throws. For example, two
                // components providing the same dependency with flag true both land in one set.
                if (providers.isEmpty() || key.isSet) {
                    providers.add(node);
                } else {
                    throw new IllegalArgumentException("Multiple components provide " + (Dependency<?>) dep + ".");
                }
            }
        }

        // Step 2: Connect dependencies with providers.
        for (Iterator nIter = providerMap.values().iterator(); nIter.hasNext(); ) {
            Set<ComponentNode> nodes = (Set<ComponentNode>) nIter.next();
            for (Iterator cIter = nodes.iterator(); cIter.hasNext(); ) {
                ComponentNode consumerNode = (ComponentNode) cIter.next();

                for (Requirement requirement : consumerNode.component.requirements) {
                    // Only requirements with necessity 0 create edges, and the required key is a
                    // set key when the requirement's kind is 2.
                    if (requirement.necessity == 0) {
                        Set<ComponentNode> deps = (Set<ComponentNode>) providerMap.get(new ServiceKey((Dependency<?>) requirement.type,
                                requirement.kind == 2));

                        // A requirement that no component provides adds no edge and raises no
                        // error here.
                        if (deps == null) {
                            continue;
                        }
                        for (Iterator dependencyIter = deps.iterator(); dependencyIter.hasNext(); ) {
                            ComponentNode dependencyNode = (ComponentNode) dependencyIter.next();

                            // Link the consumer with each provider of the required service
                            consumerNode.dependents.add(dependencyNode);
                            dependencyNode.dependencies.add(consumerNode);
                        }
                    }
                }
            }
        }

        // Step 3: Detect cycles using Kahn's algorithm.
        HashSet<ComponentNode> components2 = new HashSet<>();
        // A node that provides several keys sits in several provider sets, but the HashSet keeps
        // it only once.
        for (Iterator tIter = providerMap.values().iterator(); tIter.hasNext(); ) {
            components2.addAll((Set<ComponentNode>) tIter.next());
        }
        HashSet<ComponentNode> queue = new HashSet<>();
        for (Iterator qIter = components2.iterator(); qIter.hasNext(); ) {
            ComponentNode component2 = (ComponentNode) qIter.next();
            if (component2.dependencies.isEmpty()) {
                queue.add(component2);
            }
        }

        int visited = 0;
        while (!queue.isEmpty()) {
            // Nodes leave the queue in no fixed order; only the count of removed nodes matters.
            ComponentNode node2 = (ComponentNode) queue.iterator().next();
            queue.remove(node2);
            visited++;
            for (Iterator dIter = node2.dependents.iterator(); dIter.hasNext(); ) {
                ComponentNode dependent = (ComponentNode) dIter.next();
                dependent.dependencies.remove(node2);
                if (dependent.dependencies.isEmpty()) {
                    queue.add(dependent);
                }
            }
        }

        // For example, two components that each require the other's service start with non-empty
        // dependencies sets. The queue therefore starts empty, visited stays 0, which is less than
        // 2, and both are reported.
        if (visited == components.size()) {
            return;
        }

        ArrayList cycle = new ArrayList();
        for (Iterator cycleIter = components2.iterator(); cycleIter.hasNext();) {
            ComponentNode cycle2 = (ComponentNode) cycleIter.next();
            // Removed nodes had empty dependencies sets, so only nodes still blocked are listed,
            // and only when they also have dependents.
            if (!cycle2.dependencies.isEmpty() && !cycle2.dependents.isEmpty()) {
                cycle.add(cycle2.component);
            }
        }

        throw new DependencyCycleException("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
    }

    /**
     * Identifies a service by its dependency and whether it is a set service; keys with equal
     * dependencies but different flags are distinct.
     */
    public static final class ServiceKey {
        public final Dependency<?> type;
        public final boolean isSet;

        public ServiceKey(Dependency type, boolean isSet) {
            this.type = type;
            this.isSet = isSet;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof ServiceKey) {
                ServiceKey key = (ServiceKey) o;
                if (key.type.equals(type) && key.isSet == isSet) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Mixes the dependency's hash with the flag's hash, so keys that are equal under
            // equals always hash alike.
            return (type.hashCode() ^ 1000003) * 1000003 ^ Boolean.valueOf(isSet).hashCode();
        }
    }

    /**
     * The two edge sets are filled by step 2 of resolve and emptied in step 3, so a node is only
     * meaningful within one resolve call.
     */
    public static final class ComponentNode {
        public final Component<?> component;
        public final HashSet dependencies = new HashSet();
        public final HashSet dependents = new HashSet();

        public ComponentNode(Component<?> component) {
            this.component = component;
        }
    }
}
