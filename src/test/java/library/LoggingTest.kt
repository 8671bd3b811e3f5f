/*
 * Checks the substitute logger factory: one logger per name, a no-op mode, calls recorded as
 * LogEvents in the factory's shared queue, and calls forwarded to a delegate once one is set.
 */
package library

import java.util.concurrent.LinkedBlockingQueue
import log.Log
import logevent.LogEvent
import logging.SubstituteLogger
import logging.SubstituteLoggerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import support.RecordingLogger

class LoggingTest {
    /**
     * JUnit makes a new test instance for each method, so each test starts with an empty queue.
     */
    private val factory = SubstituteLoggerFactory()

    /**
     * LogEvent has no equals and holds an array, so events are reduced to name, call and argument
     * list before comparing.
     */
    private fun events(queue: LinkedBlockingQueue<*>) = queue.map { it as LogEvent }.map { Triple(it.loggerName, it.call, it.arguments.toList()) }

    @Test
    fun oneLoggerPerName() {
        assertSame(factory.getLogger("smb"), factory.getLogger("smb"))
        assertTrue(factory.getLogger("smb") !== factory.getLogger("dav"))
    }

    @Test
    fun nopDiscardsEveryCall() {
        factory.useNop = true
        val logger = factory.getLogger("smb")
        logger.info("discarded")
        assertFalse(logger.isInfoEnabled)
        assertTrue(factory.eventQueue.isEmpty())
    }

    @Test
    fun callsAreRecordedInTheSharedQueueUnderTheLoggersName() {
        val failure = IllegalStateException("boom")
        factory.getLogger("smb").warn("slow")
        factory.getLogger("dav").debugFailure(failure, "retry")
        assertEquals(
            listOf(Triple("smb", "warn", listOf<Any>("slow")), Triple("dav", "debugFailure", listOf(failure, "retry"))),
            events(factory.eventQueue)
        )
        // The event holds the logger the factory hands out for that name.
        assertSame(factory.getLogger("smb"), (factory.eventQueue.first() as LogEvent).logger)
    }

    @Test
    fun callsGoToTheDelegateOnceSet() {
        val logger = factory.getLogger("smb") as SubstituteLogger
        logger.info("before")
        val delegated = LinkedBlockingQueue<Any>()
        logger.delegate = RecordingLogger().apply { name = "real"; eventQueue = delegated }
        logger.info("after")
        // After the delegate is set, calls no longer reach the factory's queue, and the delegate
        // records them under its own name.
        assertEquals(listOf(Triple("smb", "info", listOf<Any>("before"))), events(factory.eventQueue))
        assertEquals(listOf(Triple("real", "info", listOf<Any>("after"))), events(delegated))
    }

    /**
     * Differs from RecordingLogger only by having log(LogEvent), which supportsEventLogging is
     * expected to detect.
     */
    class EventAwareLog(private val inner: Log = RecordingLogger()) : Log by inner {
        fun log(event: LogEvent) = Unit
    }

    @Test
    fun supportsEventLoggingTellsWhetherTheDelegateTakesEvents() {
        val aware = (factory.getLogger("a") as SubstituteLogger).apply { delegate = EventAwareLog() }
        val plain = (factory.getLogger("b") as SubstituteLogger).apply { delegate = RecordingLogger() }
        assertTrue(aware.supportsEventLogging())
        assertFalse(plain.supportsEventLogging())
    }
}
