/*
 * Static helpers for arrays: a null-or-empty string test, growing an array to a minimum length,
 * shallow and structural copies of primitive and object arrays, and a walk over an index range
 * that reports each element to a listener. The copy methods branch on the runtime component type,
 * read through reflection, because a primitive array cannot be cast to Object[]. deepClone peels
 * off component types to count dimensions and hands one-dimensional arrays to cloneArray. It
 * copies two- and three-dimensional arrays with typed loops and uses the recursive reflective
 * deepCopy beyond that. The class has no fields, so each call works only on its arguments.
 */
package lib;

import java.lang.reflect.Array;

public class ArrayUtils {
	/**
	 * A null reference and a zero-length string both count as empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * obj must be non-null. Callers must use the returned reference, since growing yields a
	 * different array and leaves obj untouched.
	 */
	public static Object[] ensureLength(Object[] obj, int nLength) {
		if(obj.length < nLength) {
			// Array.newInstance keeps the runtime component type, so a grown String[] can still be
			// cast back to String[]. For example, length 3 grown to 5 copies three slots and
			// leaves slots 3 and 4 null.
			Class c = obj.getClass().getComponentType();
			Object[] obj2 = (Object[]) Array.newInstance(c, nLength);
			System.arraycopy(obj, 0, obj2, 0, obj.length);
			return obj2;
		}
		else {
			return obj;
		}
	}

	// shallow copy of a one-dimensional array; multi-dimensional arrays are rejected
	public static Object cloneArray(Object obj)
	{
		// A null input passes straight through as null.
		if (obj == null) {
			return obj;
		}
		Class c;
		// A null component type means obj is not an array, and the exception message carries its
		// class name.
		if ((c = obj.getClass().getComponentType()) == null) {
			throw new IllegalArgumentException(obj.getClass().getName());
		}
		// The component is itself an array, for example int[][], so this method refuses it and
		// deepClone handles it instead.
		if (c.getComponentType() != null) {
			throw new UnsupportedOperationException();
		}
		// still at the base datatype level i.e. unboxed
		if (c == boolean.class) {
			return ((boolean[])obj).clone();
		}
		if (c == byte.class) {
			return ((byte[])obj).clone();
		}
		if (c == char.class) {
			return ((char[])obj).clone();
		}
		if (c == short.class) {
			return ((short[])obj).clone();
		}
		if (c == int.class) {
			return ((int[])obj).clone();
		}
		if (c == long.class) {
			return ((long[])obj).clone();
		}
		if (c == float.class) {
			return ((float[])obj).clone();
		}
		if (c == double.class) {
			return ((double[])obj).clone();
		}
		// object component type
		return ((Object[])obj).clone();
	}

	/**
	 * Array.newInstance gives the copy the same runtime type at every level. The recursion stops
	 * once the component type is no longer an array, so it handles any depth. deepClone calls it
	 * only for four or more dimensions.
	 */
	private static Object deepCopy(Object obj) {
		int len = Array.getLength(obj);
		Class c = obj.getClass().getComponentType();
		Object ret = Array.newInstance(c, len);
		// Each non-null sub-array gets its own recursive copy, and null entries stay null.
		if (c.isArray()) {
			for (int i = 0; i < len; i++) {
				Object objCur = Array.get(obj, i);
				Array.set(ret, i, objCur == null ? null : deepCopy(objCur));
			}
		}
		else {
			// At the innermost level System.arraycopy copies values. Object elements are therefore
			// shared with the source, not duplicated.
			System.arraycopy(obj, 0, ret, 0, len);
		}
		return ret;
	}

	// copies the array structure of up to three dimensions level by level; deeper arrays are copied recursively
	public static Object deepClone(Object arr) {
		if (arr == null) {
			return arr;
		}

		Class c;
		// A non-array argument is rejected with its class name, as in cloneArray.
		if ((c = arr.getClass().getComponentType()) == null) {
			throw new IllegalArgumentException(arr.getClass().getName());
		}
		// Dimensions are counted by following component types. For example, for int[][][] c is
		// int[][], t1 is int[], t2 is int and t3 is null, which selects the three-dimensional int
		// branch.
		Class t1 = c.getComponentType();
		if (t1 == null) {
			return cloneArray(arr);
		}
		Class t2;
		// two dimensions
		if ((t2 = t1.getComponentType()) == null) {
			if (t1 == boolean.class) {
				boolean[][] dst, src;
				int i;
				// The outer array is new and each row is a clone. Rows are walked from the last
				// index down to 0, and a null row stays null. The same pattern repeats for every
				// primitive type that follows.
				dst = new boolean[(src = (boolean[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == byte.class) {
				byte[][] dst, src;
				int i;
				dst = new byte[(src = (byte[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == char.class) {
				char[][] dst, src;
				int i;
				dst = new char[(src = (char[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == short.class) {
				short[][] dst, src;
				int i;
				dst = new short[(src = (short[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == int.class) {
				int[][] dst, src;
				int i;
				dst = new int[(src = (int[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == long.class) {
				long[][] dst, src;
				int i;
				dst = new long[(src = (long[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == float.class) {
				float[][] dst, src;
				int i;
				dst = new float[(src = (float[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			if (t1 == double.class) {
				double[][] dst, src;
				int i;
				dst = new double[(src = (double[][])arr).length][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = src[i].clone();
					}
				}
				return dst;
			}
			// object
			Object[][] dst, src;
			int i;
			// Each row is cloned, so the row arrays are new but the objects they hold are shared
			// with the source.
			dst = new Object[(src = (Object[][])arr).length][];
			for (i = dst.length; --i >= 0;) {
				if (src[i] == null) {
					dst[i] = null;
				} else {
					dst[i] = src[i].clone();
				}
			}
			return dst;
		}
		// three dimensions
		Class t3;
		if ((t3 = t2.getComponentType()) == null) {
			if (t2 == boolean.class) {
				boolean[][][] dst, src;
				int i;
				// Each non-null plane gets a new array of rows, and each non-null row is cloned.
				// For example, boolean[2][3][4] yields 1 + 2 + 6 = 9 new arrays. The same pattern
				// repeats for each primitive type below.
				dst = new boolean[(src = (boolean[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new boolean[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == byte.class) {
				byte[][][] dst, src;
				int i;
				dst = new byte[(src = (byte[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new byte[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == char.class) {
				char[][][] dst, src;
				int i;
				dst = new char[(src = (char[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new char[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == short.class) {
				short[][][] dst, src;
				int i;
				dst = new short[(src = (short[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new short[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == int.class) {
				int[][][] dst, src;
				int i;
				dst = new int[(src = (int[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new int[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == long.class) {
				long[][][] dst, src;
				int i;
				dst = new long[(src = (long[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new long[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == float.class) {
				float[][][] dst, src;
				int i;
				dst = new float[(src = (float[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new float[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			if (t2 == double.class) {
				double[][][] dst, src;
				int i;
				dst = new double[(src = (double[][][])arr).length][][];
				for (i = dst.length; --i >= 0;) {
					if (src[i] == null) {
						dst[i] = null;
					} else {
						dst[i] = new double[src[i].length][];
						for (int j = src[i].length; --j >= 0;) {
							if (src[i][j] == null) {
								dst[i][j] = null;
							} else {
								dst[i][j] = src[i][j].clone();
							}
						}
					}
				}
				return dst;
			}
			// object
			Object[][][] dst, src;
			int i;
			// Only the three array levels are new, and the objects in the innermost rows are the
			// same references as in the source.
			dst = new Object[(src = (Object[][][])arr).length][][];
			for (i = dst.length; --i >= 0;) {
				if (src[i] == null) {
					dst[i] = null;
				} else {
					dst[i] = new Object[src[i].length][];
					for (int j = src[i].length; --j >= 0;) {
						if (src[i][j] == null) {
							dst[i][j] = null;
						} else {
							dst[i][j] = src[i][j].clone();
						}
					}
				}
			}
			return dst;

		}
		// 4 or more dimensions
		return deepCopy(arr);
	}

	// visits elements forwards from nBegin up to nEnd, or backwards from nBegin down to nEnd;
	// a negative nEnd stands for the array length
	public static void visitElements(Object o,
									 int nBegin,
									 int nEnd,
									 EventListener e) {
		// o must be a non-null array, and e receives the index, the component class and the
		// element for each visit.
		Class c = o.getClass().getComponentType();
		int nLen;
		byte[] bc;
		char[] cc;
		short[] sc;
		int[] ic;
		long[] lc;
		float[] fc;
		double[] dc;
		Object[] oc;
		// A negative nEnd selects the full length. For example, nBegin 0 with nEnd -1 visits every
		// element forwards.
		if (nEnd < 0) {
			nLen = Array.getLength(o);
		} else {
			nLen = nEnd;
		}
		if (c == boolean.class) {
			boolean[] zc = (boolean[])o;
			// The direction depends only on how nBegin compares with the resolved end. When they
			// are equal, the backward loop runs and its first test fails at once, so nothing is
			// visited.
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					// Java evaluates arguments left to right, so the index passed is read before
					// the post-increment and matches the element read. For example, nBegin 1 and
					// nEnd 4 visit indexes 1, 2 and 3.
					e.onEvent(nBegin, c, zc[nBegin++]);
				}
			} else {
				// The pre-decrement makes the backward walk start just below nBegin and include
				// nLen. For example, nBegin 5 and nEnd 2 visit indexes 4, 3 and 2.
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, zc[nBegin]);
				}
			}
		} else if (c == byte.class) {
			bc = (byte[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, bc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, bc[nBegin]);
				}
			}
		} else if (c == char.class) {
			cc = (char[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, cc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, cc[nBegin]);
				}
			}
		} else if (c == short.class) {
			sc = (short[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, sc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, sc[nBegin]);
				}
			}
		} else if (c == int.class) {
			ic = (int[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, ic[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, ic[nBegin]);
				}
			}
		} else if (c == long.class) {
			lc = (long[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, lc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, lc[nBegin]);
				}
			}
		} else if (c == float.class) {
			fc = (float[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, fc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, fc[nBegin]);
				}
			}
		} else if (c == double.class) {
			dc = (double[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, dc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, dc[nBegin]);
				}
			}
		} else {
			// Any reference component type lands here, nested arrays included, and each element is
			// passed as a whole without descending into it.
			oc = (Object[])o;
			if (nLen > nBegin) {
				while (nBegin < nLen) {
					e.onEvent(nBegin, c, oc[nBegin++]);
				}
			} else {
				while (--nBegin >= nLen) {
					e.onEvent(nBegin, c, oc[nBegin]);
				}
			}
		}
	}
}
