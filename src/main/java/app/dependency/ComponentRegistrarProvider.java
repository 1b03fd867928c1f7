/*
 * Hands back the registrar given to its constructor on every get, so an existing
 * ComponentRegistrar can be supplied wherever a Provider is expected.
 */
package app.dependency;

import com.google.firebase.components.ComponentRegistrar;

import inject.Provider;

public final class ComponentRegistrarProvider implements Provider {
    public final ComponentRegistrar registrar;

    public ComponentRegistrarProvider(ComponentRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public final Object get() {
        return registrar;
    }
}
