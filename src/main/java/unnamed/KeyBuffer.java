package unnamed;

public final class KeyBuffer {

    private byte[] types = new byte[10];
    private char[] keys = new char[10];

    private int head;
    private int tail = 0;

    private int lastType;
    private char   lastKey;

    private boolean hasData;

    public KeyBuffer() {
        head = 0;
        hasData = false;
    }

    public int getLastType() {
        return lastType;
    }

    public synchronized char readKey() {
        if (!hasData) {
            return 0xFFFF;
        }
        lastType = types[head];
        lastKey  = keys[head];
        head++;
        if (head == 10) {
            head = 0;
        }
        hasData = head != tail;
        return lastKey;
    }

    private void push(byte type, char key) {
        keys[tail] = key;
        types[tail] = type;
        tail++;
        if (tail == 10) {
            tail = 0;
        }
        hasData = true;
    }

    public synchronized void pressKey(int key) {
        int index = keyToDigit(key);
        if (index != -1) {
            push((byte) 0, "0123456789*#".charAt(index));
        } else {
            push((byte) 0, keyCodeToKey(key));
        }
    }

    public synchronized void releaseKey(int key) {
        int index = keyToDigit(key);
        if (index != -1) {
            push((byte) 1, "0123456789*#".charAt(index));
        } else {
            push((byte) 1, keyCodeToKey(key));
        }
    }

    /**
     * @param key
     * @return the index of the key in "0123456789*#", or -1 for keys
     *          not in that table
     */
    private static int keyToDigit(int key) {
        switch (key) {
            case '0' : return 0;
            case '1' : return 1;
            case '2' : return 2;
            case '3' : return 3;
            case '4' : return 4;
            case '5' : return 5;
            case '6' : return 6;
            case '7' : return 7;
            case '8' : return 8;
            case '9' : return 9;
            case '*' : return 10;
            case '#' : return 11;
            default : 
				return -1;
        }
    }

    private static char keyCodeToKey(int keyCode) {
        switch (keyCode) {
			case -1: return '\u0005';
			case -2: return '\u0006';
			case -3: return '\u0003';
			case -4: return '\u0004';
			case -5: return '\u0002';
			case -6: return '\u0000';
			case -7: return '\u0001';
			case -8: return '\u0007';
			default: return 65535;
        }
    }
}
