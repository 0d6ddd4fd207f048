package strategy

/** How suppressed exceptions are attached. */
interface SuppressionStrategy
