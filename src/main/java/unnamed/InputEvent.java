package unnamed;

/**
 * What a Setting handles.
 */
public class InputEvent
 {
 }
