/*
 * Helpers for deciding how a serialization descriptor is encoded. classify inspects a descriptor's
 * kind and, for maps, passes the key descriptor through unwrapInline, so that a contextual or
 * inline key is judged by the type it finally stands for.
 */
package app.serial;

import kotlin.jvm.internal.Intrinsics;

import error.Converter;

import descriptors.DescriptorKind;
import descriptors.PolymorphicKind;
import descriptors.PrimitiveKind;
import descriptors.StructureKind;
import descriptors.TypeDescriptor;

import failures.ByteUtils;

import json.JsonCodec;

import modules.ModuleDescriptor;

import resolution.ClassIdResolver;

import typeinfo.TypeInfo;

import app.api.Filterable;

public final class DescriptorUtilsKt {
    /**
     * Resolves contextual descriptors through the module's converter and unwraps inline descriptors
     * to the descriptor of their single element.
     */
    public static final TypeDescriptor unwrapInline(TypeDescriptor typeDescriptor, ModuleDescriptor module) {
        TypeDescriptor resolved;
        Intrinsics.checkNotNullParameter(typeDescriptor, "<this>");
        Intrinsics.checkNotNullParameter(module, "module");
        // Contextual case: recurse on the converter's descriptor, since it may itself be
        // contextual or inline. If the class id, converter or descriptor is missing, control falls
        // through and the original descriptor is returned unchanged.
        if (Intrinsics.areEqual(typeDescriptor.getKind(), DescriptorKind.ContextualKind.INSTANCE)) {
            Filterable findClassId = ClassIdResolver.findClassId(typeDescriptor);
            if (findClassId != null) {
                Converter converter = module.getConverter(findClassId, TypeInfo.ANY);
                TypeDescriptor descriptor = converter != null ? converter.getDescriptor() : null;
                if (descriptor != null) {
                    resolved = unwrapInline(descriptor, module);
                    if (resolved != null) {
                        return resolved;
                    }
                }
            }
        } else if (typeDescriptor.isInline()) {
            // Recursion strips nested wrappers: an inline type wrapping another inline type that
            // wraps a string yields the string descriptor.
            return unwrapInline(typeDescriptor.getElementDescriptor(0), module);
        }
        return typeDescriptor;
    }

    /**
     * Picks the container kind for [desc]; map keys must be primitive or enum.
     */
    public static final ContainerKind classify(TypeDescriptor desc, JsonCodec format) {
        Intrinsics.checkNotNullParameter(desc, "desc");
        DescriptorKind kind = desc.getKind();
        // Polymorphic is tested first, then list, and anything that is not a map becomes OBJ;
        // format is dereferenced only on the map path.
        if (kind instanceof PolymorphicKind) {
            return ContainerKind.POLY_OBJ;
        }
        if (Intrinsics.areEqual(kind, StructureKind.ListKind.INSTANCE)) {
            return ContainerKind.LIST;
        }
        if (!Intrinsics.areEqual(kind, StructureKind.MapKind.INSTANCE)) {
            return ContainerKind.OBJ;
        }
        TypeDescriptor unwrapInline = unwrapInline(desc.getElementDescriptor(0), format.module);
        DescriptorKind kind2 = unwrapInline.getKind();
        if ((kind2 instanceof PrimitiveKind) || Intrinsics.areEqual(kind2, DescriptorKind.EnumKind.INSTANCE)) {
            return ContainerKind.MAP;
        }
        // Any other key kind, such as a class or list, is rejected, with the unwrapped descriptor
        // passed to the error.
        throw ByteUtils.invalidMapKey(unwrapInline);
    }
}
