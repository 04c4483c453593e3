// Stand-in for Bukkit's Entity interface.
package org.bukkit.entity;

import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
	EntityDamageEvent getLastDamageCause();
}
