/* Stand-in for the Bukkit API: only what the FairCraft plug-in calls. Not the real API. */
package org.bukkit.event;

public interface Listener {
}
