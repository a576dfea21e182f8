package nl.talrimex.apps;

/**
 * What a playlist manager is doing or how its last request ended; stored by name in its
 * preferences and sent by name in its broadcasts.
 */
public enum LoadStatus {
  /**
   * The constants are stored and sent by name, so renaming one breaks reading saved values.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
