/*
 * Stands in for a named logger and forwards each interface call to whatever getDelegate picks.
 * That is the delegate once one is set, NopLogger when the logger was created disabled, or
 * otherwise a lazily built sg.a_2 holding this object, the name and the shared event queue.
 * Equality and hashCode use only the name. checkLocationAware caches a reflective lookup of a
 * log(sg.b_2) method on the delegate.
 */
package logging;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public final class DelegatingLogger implements rg.b_2 {
	public Method locationAwareLogMethod;
	public Boolean locationAwareSupported;
	public final String name;
	/**
	 * Volatile so that a delegate set from another thread is seen by the next forwarded call and
	 * replaces the fallbacks.
	 */
	public volatile rg.b_2 delegate;
	public final boolean disabled;
	public final Queue<sg.c_2> eventQueue;
	/**
	 * Built once on first need and then reused, so calls under this name keep reaching the same
	 * queue until a delegate is set.
	 */
	public sg.a_2 eventLogger;

	public DelegatingLogger(String name, LinkedBlockingQueue eventQueue, boolean disabled) {
		this.name = name;
		this.eventQueue = eventQueue;
		this.disabled = disabled;
	}

	public final rg.b_2 getDelegate() {
		if (this.delegate != null) {
			return this.delegate;
		}
		// A disabled logger never builds the sg.a_2 and never touches the queue.
		if (this.disabled) {
			return NopLogger.INSTANCE;
		}
		if (this.eventLogger == null) {
			String name = this.name;
			Queue<sg.c_2> eventQueue = this.eventQueue;
			sg.a_2 recordingLogger = new sg.a_2();
			recordingLogger.t = this;
			recordingLogger.s = name;
			recordingLogger.u = eventQueue;
			this.eventLogger = recordingLogger;
		}
		return this.eventLogger;
	}

	/**
	 * Needs delegate to be set, since it calls getClass on it. The answer is cached in
	 * locationAwareSupported, so the reflective lookup runs once and a later change of delegate
	 * does not reset it.
	 */
	public final boolean checkLocationAware() {
		Boolean result = this.locationAwareSupported;
		if (result != null) {
			return result.booleanValue();
		}
		try {
			this.locationAwareLogMethod =
					this.delegate.getClass().getMethod("log", sg.b_2.class);
			this.locationAwareSupported = true;
		} catch (NoSuchMethodException e) {
			this.locationAwareSupported = false;
		}
		return this.locationAwareSupported.booleanValue();
	}

	@Override
	public final void a(Object obj, String format) {
		// Each call below picks its target afresh through getDelegate, so setting delegate
		// redirects later calls without creating a new object.
		getDelegate().a(obj, format);
	}

	@Override
	public final boolean b() {
		return getDelegate().b();
	}

	@Override
	public final boolean c() {
		return getDelegate().c();
	}

	@Override
	public final void d(String str) {
		getDelegate().d(str);
	}

	@Override
	public final void e(Object obj, Object obj2, String format) {
		getDelegate().e(obj, obj2, format);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires an exact class match rather than instanceof; two instances with the same name
		// are equal whatever their delegate or disabled flag.
		if (obj == null || DelegatingLogger.class != obj.getClass()) {
			return false;
		}
		DelegatingLogger delegatingLogger = (DelegatingLogger) obj;
		if (!this.name.equals(delegatingLogger.name)) {
			return false;
		}
		return true;
	}

	@Override
	public final void f(String msg, Throwable tr) {
		getDelegate().f(msg, tr);
	}

	@Override
	public final void g(Object obj, String format) {
		getDelegate().g(obj, format);
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final boolean h() {
		return getDelegate().h();
	}

	@Override
	public final int hashCode() {
		// Consistent with equals, which compares names only.
		return this.name.hashCode();
	}

	@Override
	public final void i(Object obj, String format) {
		getDelegate().i(obj, format);
	}

	@Override
	public final void j(Long number, IOException ex) {
		getDelegate().j(number, ex);
	}

	@Override
	public final boolean k() {
		return getDelegate().k();
	}

	@Override
	public final void l(String str) {
		getDelegate().l(str);
	}

	@Override
	public final boolean m() {
		return getDelegate().m();
	}

	@Override
	public final void n(Object obj, Object obj2, String format) {
		getDelegate().n(obj, obj2, format);
	}

	@Override
	public final void o(Object... objs) {
		getDelegate().o(objs);
	}

	@Override
	public final void p(String msg, Object... objs) {
		getDelegate().p(msg, objs);
	}

	@Override
	public final void q(Object... objs) {
		getDelegate().q(objs);
	}

	@Override
	public final void r(Object obj, String format) {
		getDelegate().r(obj, format);
	}

	@Override
	public final void s(String str) {
		getDelegate().s(str);
	}

	@Override
	public final void t(Object obj, Object obj2, String format) {
		getDelegate().t(obj, obj2, format);
	}

	@Override
	public final boolean u(int i) {
		return getDelegate().u(i);
	}

	@Override
	public final void v(Object obj, Object obj2, String format) {
		getDelegate().v(obj, obj2, format);
	}

	@Override
	public final void w(Object obj, String format) {
		getDelegate().w(obj, format);
	}

	@Override
	public final void x(cc.c_2 argument) {
		getDelegate().x(argument);
	}

	@Override
	public final void y(Exception excp) {
		getDelegate().y(excp);
	}

	@Override
	public final void z(Object... objs) {
		getDelegate().z(objs);
	}
}
