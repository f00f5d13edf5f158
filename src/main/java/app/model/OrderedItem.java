/*
 * Abstract base for items comparable with other OrderedItem instances.
 */
package app.model;

public abstract class OrderedItem implements Comparable<app.model.OrderedItem> {
}
