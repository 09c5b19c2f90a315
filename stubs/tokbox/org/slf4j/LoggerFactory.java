// Stand-in for the maker's repackaged slf4j: hands on to org.slf4j.
package tokbox.org.slf4j;

public class LoggerFactory {

    public static Logger getLogger(String name) { return new Logger(name); }
}
