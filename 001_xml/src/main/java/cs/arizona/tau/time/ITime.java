package cs.arizona.tau.time;

/**
 * A time held by a temporal element. A period is the only kind.
 */
public interface ITime {
}
