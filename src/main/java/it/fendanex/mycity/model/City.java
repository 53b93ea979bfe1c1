/*
 * Gson-mapped city from the cities endpoint, with its app colours, login background and last
 * policy update.
 */
package it.fendanex.mycity.model;

public class City {

    public int id;
    public String name;
    public int is_active;
    public AppColors app_colors;
    public String app_login_background;
    public String user_policy_last_update;

    public static class AppColors {
        public String primary;
        public String start;
        public String end;
    }

    @Override
    public String toString() {
        // Used as the row label in the city selection list.
        return name;
    }
}
