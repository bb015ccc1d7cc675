package cellapi.data;

/**
 * Thrown when the data of a cell can't be had.
 */
public class CellDataException extends Exception {
}
