// Stand-in for Bukkit's EntityDamageEvent: a cancelled damage does not reach the entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
	/**
	 * Only two of Bukkit's many damage causes exist here.
	 */
	public enum DamageCause {
		ENTITY_ATTACK, PROJECTILE
	}

	private final Entity entity;
	private final DamageCause cause;
	private boolean cancelled;

	public EntityDamageEvent(Entity entity, DamageCause cause){
		this.entity = entity;
		this.cause = cause;
	}
	public Entity getEntity(){
		return entity;
	}
	public DamageCause getCause(){
		return cause;
	}
	public boolean isCancelled(){
		return cancelled;
	}
	public void setCancelled(boolean cancel){
		cancelled = cancel;
	}
}
