/*
 * Empty final subclass of xe.b_2 that adds no members.
 */
package error;

public final class ProtoList<T> extends xe.b_2<T> {
}
