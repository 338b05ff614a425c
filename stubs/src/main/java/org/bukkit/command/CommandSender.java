// Bukkit API stand-in, written from its callers.
package org.bukkit.command;

public interface CommandSender {
	String getName();
	boolean isOp();
	void sendMessage(String message);
}
