// Stand-in for the agent's OriginMethod: the library's bodies and fields, as whoever plays the library sets them.
package valvadex.agent.api.weaving;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class OriginMethod {

	private static final Map<String, Supplier<?>> bodies = new ConcurrentHashMap<>();

	public static void body(Class<?> c, String method, Supplier<?> body) {
		bodies.put(c.getName() + "." + method, body);
	}

	public static Object call() {
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get();
		Supplier<?> body = bodies.get(caller.getClassName() + "." + caller.getMethodName());
		return body == null ? null : body.get();
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) {
		try {
			return (T) open(target, name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void field(Object target, String name, Object value) {
		try {
			open(target, name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Field open(Object target, String name) throws NoSuchFieldException {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
