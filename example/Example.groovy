// Logs a few events through SLF4J to the appender that example/logback.xml declares.
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory

def log = LoggerFactory.getLogger('example')
log.info('Example started')
log.warn('Order {} has {} items', 42, 3)
log.error('Order failed', new IllegalStateException('disk full'))
(LoggerFactory.ILoggerFactory as LoggerContext).stop()
