// Stand-in for the maker's process library (not in any registry): a process could not be started or awaited.
package com._1c.chassis.gears.process;

public class ProcessExternalException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessExternalException(Throwable cause) {
        super(cause);
    }
}
