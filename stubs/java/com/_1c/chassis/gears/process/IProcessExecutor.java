// Stand-in for the maker's process library (not in any registry): runs a process, handing its output to streamers.
package com._1c.chassis.gears.process;

import java.io.InputStream;
import java.util.function.Consumer;

import org.slf4j.Logger;

public interface IProcessExecutor {

    /**
     * Starts the process and waits for it.
     *
     * @return its exit code
     * @throws ProcessExternalException when it cannot be started or awaited
     */
    int waitFor() throws ProcessExternalException;

    interface IProcessExecutorBuilder {
        IProcessExecutorBuilder logger(Logger logger);

        IProcessExecutorBuilder command(String... command);

        IProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> streamer);

        IProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> streamer);

        IProcessExecutor build();
    }
}
