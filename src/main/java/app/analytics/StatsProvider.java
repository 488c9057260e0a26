package app.analytics;

/** Statistics provider created when analytics starts. */
public class StatsProvider {
}
