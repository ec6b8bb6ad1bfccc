package norterex;

/**
 * Node handler that handles nothing.
 */
public class NodeHandlerAdapter implements NodeHandler {
}
