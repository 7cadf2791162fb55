// Stand-in for the host platform (kd.bos): the user a filter's "current user" conditions read.
package kd.bos.servicehelper.user;

public class UserService {
}
