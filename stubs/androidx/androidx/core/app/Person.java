// Stands in for androidx.core's Person (not served here), handing on to the framework's android.app.Person.
package androidx.core.app;

public class Person {
    final android.app.Person person;
    private Person(android.app.Person framework) { person = framework; }

    public static class Builder {
        private final android.app.Person.Builder b = new android.app.Person.Builder();
        public Builder setName(CharSequence name) { b.setName(name); return this; }
        public Builder setImportant(boolean important) { b.setImportant(important); return this; }
        public Person build() { return new Person(b.build()); }
    }
}
