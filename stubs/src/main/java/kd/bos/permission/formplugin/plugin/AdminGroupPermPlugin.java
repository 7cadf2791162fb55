// Stand-in for the host platform's permission screens (kd.bos): the host's own administrator
// group permission screen; the project only names it for its log.
package kd.bos.permission.formplugin.plugin;

public class AdminGroupPermPlugin {
}
