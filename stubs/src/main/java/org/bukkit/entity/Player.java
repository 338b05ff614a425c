// Bukkit API stand-in, written from its callers.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface Player extends LivingEntity, CommandSender {
	boolean hasPermission(String name);
	ItemStack getItemInHand();
}
