package listeners;

/**
 * Actions on the user list by position: a drag moves a user, a swipe asks to delete one.
 */
public interface UserListActions {
    /**
     * Both arguments are list indices, taken before and after the move.
     */
    void moveUser(int fromPosition, int toPosition);

    void confirmDelete(int position);
}
