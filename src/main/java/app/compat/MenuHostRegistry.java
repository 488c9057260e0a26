package app.compat;

/**
 * Host to which menu providers can be added and from which they can be removed.
 */
public interface MenuHostRegistry {

  void addMenuProvider(MenuProvider provider);

  void removeMenuProvider(MenuProvider provider);
}
