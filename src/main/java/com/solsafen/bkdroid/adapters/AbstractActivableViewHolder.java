package com.solsafen.bkdroid.adapters;

/**
 * Marks the holders whose rows can be activated (clicked); adapters test a holder class against it.
 * 
 * @param <T> the item type
 */
public abstract class AbstractActivableViewHolder<T> extends AbstractViewHolder<T> {
}
