package fenrevel;

/**
 * Utility class that allows two values to be associated with each other, i.e.
 * a 2-valued "pair" that is equivalent to the C++ STL Pair&lt;class T1, class
 * T2&gt;
 */
class Pair {

    /**
     * Value of the first element
     */
    public Object first;

    /**
     * Value of the second element
     */
    public Object second;

    /**
     * Constructor that initializes data
     * @param a Data for first element
     * @param b Data for second element
     */
    public Pair(Object a, Object b) {
        first = a;
        second = b;
    }

}
