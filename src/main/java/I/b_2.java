package I;

import java.nio.ByteBuffer;

/** emoji2's flatbuffer table: a its position in b, c its vtable's position, d the vtable's size. */
public final class b_2 {
    public int a;
    public ByteBuffer b;
    public int c;
    public int d;
}
