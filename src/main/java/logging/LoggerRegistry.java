/*
 * Caches one DelegatingLogger per name, and every cached logger shares this registry's event
 * queue.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class LoggerRegistry implements rg.a_2 {
	public final ConcurrentHashMap loggers;
	public volatile boolean disabled = false;
	public final LinkedBlockingQueue<sg.c_2> eventQueue;

	public LoggerRegistry() {
		loggers = new ConcurrentHashMap<>();
		eventQueue = new LinkedBlockingQueue<>();
	}

	@Override
	public final synchronized rg.b_2 c(String name) {
		DelegatingLogger logger = (DelegatingLogger) loggers.get(name);
		if (logger != null) {
			return logger;
		}
		logger = new DelegatingLogger(name, eventQueue, disabled);
		loggers.put(name, logger);
		return logger;
	}
}
