package components;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each component class, made on first use.
 */
public class ComponentContext {

    private static final ComponentContext instance = new ComponentContext();

    private final Map<Class<?>, Object> components = new HashMap<>();

    public static ComponentContext getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads asking for one class get the same instance.
     */
    public synchronized <T> T get(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                // Needs an accessible no-argument constructor; otherwise this throws
                // IllegalStateException with the cause.
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create component " + type.getName(), e);
            }
            components.put(type, component);
        }
        // Keyed by exact class, so asking by an interface and by its implementation gives two
        // instances.
        return type.cast(component);
    }
}
