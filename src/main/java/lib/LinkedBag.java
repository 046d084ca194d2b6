/*
 * Combines Holder, Deque2 and Counted, and adds the membership test contains3.
 */
package lib;

public interface LinkedBag extends Holder, Deque2, Counted {
   boolean contains3(Object obj);
}
