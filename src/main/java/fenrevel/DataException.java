package fenrevel;

/**
 * Exception for unexpected data.
 */
class DataException extends Exception {
    /** Default constructor. */
    public DataException() {
    }

    /** Constructor with an error string.
      * @param errstring the error name
      */
    public DataException(String errstring) {
        super(errstring);
    }
}
