/*
 * Logger that discards everything: each output call has an empty body, each boolean query answers
 * false, getName reports "NOP", and u defers to e9.e_2.a.
 */
package logging;

import java.io.IOException;
import java.io.Serializable;

public final class NopLogger implements rg.b_2, Serializable {
	/**
	 * Shared instance that DelegatingLogger hands out when disabled; the class holds no state, so
	 * one object serves all callers.
	 */
	public static final NopLogger INSTANCE = new NopLogger();

	@Override
	public final void a(Object obj, String format) {
	}

	@Override
	public final boolean b() {
		return false;
	}

	@Override
	public final boolean c() {
		return false;
	}

	@Override
	public final void d(String str) {
	}

	@Override
	public final void e(Object obj, Object obj2, String format) {
	}

	@Override
	public final void f(String msg, Throwable tr) {
	}

	@Override
	public final void g(Object obj, String format) {
	}

	/**
	 * A fixed name, where DelegatingLogger reports the name it was created with.
	 */
	@Override
	public final String getName() {
		return "NOP";
	}

	@Override
	public final boolean h() {
		return false;
	}

	@Override
	public final void i(Object obj, String format) {
	}

	@Override
	public final void j(Long number, IOException ex) {
	}

	@Override
	public final boolean k() {
		return false;
	}

	@Override
	public final void l(String str) {
	}

	@Override
	public final boolean m() {
		return false;
	}

	@Override
	public final void n(Object obj, Object obj2, String format) {
	}

	@Override
	public final void o(Object... objs) {
	}

	@Override
	public final void p(String msg, Object... objs) {
	}

	@Override
	public final void q(Object... objs) {
	}

	@Override
	public final void r(Object obj, String format) {
	}

	@Override
	public final void s(String str) {
	}

	@Override
	public final void t(Object obj, Object obj2, String format) {
	}

	/**
	 * The only method here that calls out, passing this instance and the argument on to e9.e_2.a.
	 */
	@Override
	public final boolean u(int i) {
		return e9.e_2.a(this, i);
	}

	@Override
	public final void v(Object obj, Object obj2, String format) {
	}

	@Override
	public final void w(Object obj, String format) {
	}

	@Override
	public final void x(cc.c_2 argument) {
	}

	@Override
	public final void y(Exception excp) {
	}

	@Override
	public final void z(Object... objs) {
	}
}
