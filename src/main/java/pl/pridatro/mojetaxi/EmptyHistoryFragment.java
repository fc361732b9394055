/*
 * Adds nothing to EmptyFragment; the "info" argument still selects its content.
 */
package pl.pridatro.mojetaxi;

public class EmptyHistoryFragment extends EmptyFragment {
}
