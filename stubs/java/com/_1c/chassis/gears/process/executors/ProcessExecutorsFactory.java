// Stand-in for the maker's process library (not in any registry): executors that start the real process.
package com._1c.chassis.gears.process.executors;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.ProcessExternalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessExecutorsFactory {

    public IProcessExecutor.IProcessExecutorBuilder processExecutorBuilder() {
        return new Executor();
    }

    public IRoutineExecutor.IRoutineExecutorBuilder routineExecutorBuilder() {
        return new Executor();
    }

    private static final class Executor implements IProcessExecutor, IRoutineExecutor,
            IProcessExecutor.IProcessExecutorBuilder, IRoutineExecutor.IRoutineExecutorBuilder {
        private Logger logger = LoggerFactory.getLogger(ProcessExecutorsFactory.class);
        private String[] command;
        private Consumer<InputStream> out = Executor::drain;
        private Consumer<InputStream> err = Executor::drain;

        @Override
        public Executor logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        @Override
        public Executor command(String... command) {
            this.command = command;
            return this;
        }

        @Override
        public Executor outBytesStreamer(Consumer<InputStream> streamer) {
            out = streamer;
            return this;
        }

        @Override
        public Executor errBytesStreamer(Consumer<InputStream> streamer) {
            err = streamer;
            return this;
        }

        @Override
        public Executor build() {
            return this;
        }

        @Override
        public int waitFor() throws ProcessExternalException {
            logger.debug("run {}", Arrays.toString(command));
            try {
                Process process = new ProcessBuilder(command).start();
                Thread errThread = new Thread(() -> err.accept(process.getErrorStream()));
                errThread.start();
                out.accept(process.getInputStream());
                errThread.join();
                return process.waitFor();
            } catch (IOException | InterruptedException e) {
                throw new ProcessExternalException(e);
            }
        }

        @Override
        public IRoutineResult exec() {
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            err = stream -> copy(stream, stderr);
            int code;
            Throwable cause = null;
            try {
                code = waitFor();
            } catch (ProcessExternalException e) {
                code = -1;
                cause = e.getCause();
            }
            return new Result(code, new String(stderr.toByteArray(), StandardCharsets.UTF_8), cause);
        }

        private static void drain(InputStream stream) {
            copy(stream, new ByteArrayOutputStream());
        }

        private static void copy(InputStream stream, ByteArrayOutputStream to) {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    to.write(buffer, 0, read);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static final class Result implements IRoutineResult, IRoutineResult.IOutput {
        private final int code;
        private final String err;
        private final Throwable cause;

        Result(int code, String err, Throwable cause) {
            this.code = code;
            this.err = err;
            this.cause = cause;
        }

        @Override
        public boolean completed() {
            return cause == null;
        }

        @Override
        public int code() {
            return code;
        }

        @Override
        public IOutput err() {
            return this;
        }

        @Override
        public Throwable inProcessCause() {
            return cause;
        }

        @Override
        public boolean exists() {
            return !err.isEmpty();
        }

        @Override
        public String content() {
            return err;
        }
    }
}
