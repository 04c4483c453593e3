// Stand-in for Bukkit's Projectile interface.
package org.bukkit.entity;

public interface Projectile extends Entity {
	Entity getShooter();
}
