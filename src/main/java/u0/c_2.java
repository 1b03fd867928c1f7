/*
 * m stores its argument in w and sets the sign bit of y, 0x80000000, while keeping y's other bits.
 * It then calls x.b with null and this object, and returns whatever that call returns.
 */
package u0;

/** Continuation for the shouldMigrate call. */
@td.e_2(c = "androidx.datastore.migrations.SharedPreferencesMigration", f = "SharedPreferencesMigration.android.kt", l = 151, m = "shouldMigrate")
public final class c_2 extends td.c_2 {
    public b_2 v;
    public Object w;
    public int y;
    public final b_2<Object> x;

    public c_2(b_2 migration, td.c_2 completion) {
        super(completion);
        x = migration;
    }

    @Override
    public final Object m(Object result) {
        this.w = result;
        y |= 0x80000000;
        return x.b(null, this);
    }
}
