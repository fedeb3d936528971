/*
 * Enumerates every ordering of an array's elements by depth-first recursion, printing each full
 * ordering and passing it to callback. n elements give n! calls, and an empty array gives one call
 * with an empty stack.
 */
package com.velriren;

import java.util.Stack;

public abstract class ArrayWalker {

	
	public Stack<Float> stack;
	// Array indices of the values in stack, so each element is used once.
	private Stack<Integer> mUsedIndex = new Stack<Integer>();
	
	public ArrayWalker() {
		stack = new Stack<Float>();
	}
	
	public void walk(Float[] list) {
		range(list, list.length, 0);
	}
	
	abstract void callback(Stack<Float> list);
	
	private void range(Float[] array, int target, int current) {  
	   if (current == target) {
		   System.out.println(stack);
		   // The same stack is changed right after callback returns, so a subclass must copy it to
		   // keep it.
		   callback(stack);
		   return;
	   }else { 
	       for (int i = 0; i < array.length; i++) {  
	    	   if (mUsedIndex.contains(i) == false) {
		           mUsedIndex.push(i);
		           stack.add(array[i]);       
		           range(array, target, current + 1);   
		           stack.pop();
		           mUsedIndex.pop();
	    	   }
	       }  
	   }       
	}
}
