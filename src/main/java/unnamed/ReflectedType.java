package unnamed;

/** A type that stands for a reflected class. */
public interface ReflectedType {
}
