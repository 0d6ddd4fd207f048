package com.pelmerex.electricity;

/**
 * Filter used by buildSignature. A method is taken only when both checks pass.
 */
abstract class MethodMatcher {
    public abstract boolean matchesParameters(Class<?>[] parameterTypes);

    public abstract boolean matchesReturnType(Class<?> returnType);
}
