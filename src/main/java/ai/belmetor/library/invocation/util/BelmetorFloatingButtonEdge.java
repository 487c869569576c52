/*
 * Names the screen side the floating button starts on, read through FloatingButtonConfig.
 */
package ai.belmetor.library.invocation.util;

public enum BelmetorFloatingButtonEdge {
    LEFT,
    RIGHT
}
