// Stand-in for the host platform (kd.bos): the time a filter's date conditions are read against.
package kd.bos.service;

public class TimeService {
}
