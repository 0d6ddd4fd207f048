package reflection;

/**
 * Target of Barbados's method lookup; it declares no methods.
 */
public class ReflectionTarget {
}
