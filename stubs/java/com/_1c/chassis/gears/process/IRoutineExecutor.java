// Stand-in for the maker's process library (not in any registry): runs a process to its end and keeps its stderr.
package com._1c.chassis.gears.process;

import org.slf4j.Logger;

public interface IRoutineExecutor {

    IRoutineResult exec();

    interface IRoutineExecutorBuilder {
        IRoutineExecutorBuilder logger(Logger logger);

        IRoutineExecutorBuilder command(String... command);

        IRoutineExecutor build();
    }
}
