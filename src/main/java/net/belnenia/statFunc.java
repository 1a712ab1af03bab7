/*
 * Static string helpers: a splitter that collapses runs of a separator, and a size suffix writer
 * whose number counts its own digits.
 */
package net.belnenia;

public class statFunc {

	public statFunc() {
	}

	
	/**
	 * Example: ",a,,b" with ',' gives ["a","b"], and "a,b," gives ["a","b",""], since a trailing
	 * separator is counted but never starts a new element.
	 */
	public static String[] splittoarr(String s,char c) {
			// Leading separators are stripped; an empty string or one made only of separators
			// throws StringIndexOutOfBoundsException.
			while(s.charAt(0) == c) {
				s = s.substring(1);
			}
			//Anzahl der Elemente berechnen
			int b = 0;
			int len = s.length();
			int arrfuture = 0;
			for(int i=0;i < len;i++) {
					if(s.charAt(i) == c && i != 0 && s.charAt(i-1) != c) {
						arrfuture++;
					}
			}
			String[] r = new String[arrfuture+1];
			for(int i=0;i < arrfuture+1;i++) {
				if(r[i] == null) r[i] = "";
			}
			int rlen = r.length;
			//split in arr
			for(int i=0;i < len;i++) {
					if(s.charAt(i) != c) {
							r[b] = r[b]+s.charAt(i);
					} else if(i+1 != len && s.charAt(i+1) != c) {
							b++;
							if(b == rlen) break;
					}
			}
		return r;
	}


	/**
	 * The appended number is the total length of the result plus toadd: towr "abc", toadd 10 gives
	 * size 15, 15+2 is 17 with two digits, so the bytes are "abc]17[", seven characters plus 10.
	 */
	public static byte[] addSize(String towr,int toadd) {
					int size = towr.length() + toadd + 2; //2 --> Breite für Größenangabe
					return (towr + ']' + (size+String.valueOf((size+String.valueOf(size).length())).length())+'[').getBytes();
	}

	public static String addSizeClean(String towr,int toadd) {
                                        int size = towr.length() + toadd + 2; //2 --> Breite für Größenangabe
                                        return (towr + ']' + (size+String.valueOf((size+String.valueOf(size).length())).length())+'[');
        }


}
