package com.a.a.a;

/**
 * Precondition checks used as a guard for illegal states and arguments.
 */
class y {
	
	/**
	 * Tests if an expression is true and if not, throws an {@link AssertionError}.
	 * 
	 * @param expression the expression to test
	 * @param message the message to include in the {@link AssertionError} if the
	 *        'expression' is 'false'.
	 * @throws AssertionError if the 'expression' being tested is 'false'.
	 */
	public static void asserts(boolean expression, final String message) {
		if (!expression) {
			throw new AssertionError(message);
		}
	}

	/**
	 * Tests if a reference (to an Object) is null and if so it throws an 
	 * {@link IllegalArgumentException}, otherwise it returns the received 
	 * object 'ref'.
	 * 
	 * @param <T> the type of the 'ref' being tested.
	 * @param ref the object to check to see if it is null.
	 * @param message the message to include in the {@link IllegalArgumentException}
	 *        thrown if the object 'ref' is null.
	 * @return returns the received object 'ref'.
	 * @throws IllegalArgumentException if the 'ref' being tested is null.
	 */
	public static <T> T notNull(final T ref, final String message) {
		if (ref == null) {
			throw new IllegalArgumentException(message + " should not be null!");
		}

		return ref;
	}
	
}
