package Model;

/**
 * Settings shared by all experiments of a model; NETI has none.
 */
public class BaseGlobal {
}
