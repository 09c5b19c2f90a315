// Stand-in for the maker's repackaged slf4j: hands on to org.slf4j.
package tokbox.org.slf4j;

public class Logger {

    private final org.slf4j.Logger logger;

    Logger(String name) { logger = org.slf4j.LoggerFactory.getLogger(name); }

    public void trace(String message) { logger.trace(message); }
}
