// Stand-in for the maker's process library (not in any registry): how a routine process ended.
package com._1c.chassis.gears.process;

public interface IRoutineResult {

    /** @return true when the process was started and awaited */
    boolean completed();

    int code();

    IOutput err();

    /** @return what went wrong starting or awaiting the process, or null */
    Throwable inProcessCause();

    interface IOutput {
        boolean exists();

        String content();
    }
}
