package ru.quasatec.stat;

/** Marks a collector of usage statistics (counters sent with the keep-alive). */
public interface IStatistic {
}
