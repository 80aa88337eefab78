package app.base;

/**
 * The base type of BaseContract. Nothing calls a member of it, so it declares none.
 */
public interface Contract {

}
