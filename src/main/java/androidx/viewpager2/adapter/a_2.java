/*
 * Places each page fragment's view inside its holder's FrameLayout and keeps a single current page
 * resumed. a(holder) looks the fragment up in c by holder.g() and picks a path from whether the
 * fragment is added and whether it has a view: it moves the view, waits for the view to be
 * created, adds the fragment through b, or defers while e() is true. a_3.a then walks c, raising
 * the current page's fragment to RESUMED and capping the other added ones at STARTED. Positions
 * serve directly as item ids, so c's keys match adapter positions.
 */
package androidx.viewpager2.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.c.d;
import androidx.core.f.v;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.p;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.e;
import androidx.lifecycle.g;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.a.f;

public abstract class a_2 extends RecyclerView.a_2<b> implements c {
    i b;
    private a_3 d;
    Lifecycle a;
    d<Fragment> c;

    void a(b holder) {
        Fragment fragment = this.c.a(holder.g());
        if (fragment == null) {
            throw new IllegalStateException("Design assumption violated.");
        } else {
            FrameLayout container = holder.B();
            View view = fragment.getView();
            // A fragment that is not added but already has a view breaks the branches below, so it
            // is rejected.
            if (!fragment.isAdded() && view != null) {
                throw new IllegalStateException("Design assumption violated.");
            } else {
                if (fragment.isAdded() && view == null) {
                    this.a(fragment, container);
                } else if (fragment.isAdded() && view.getParent() != null) {
                    if (view.getParent() != container) {
                        this.a(view, container);
                    }
                } else if (fragment.isAdded()) {
                    this.a(view, container);
                } else {
                    // The view callback is registered before the transaction commits, so the view
                    // lands in the container once created; holder id 3 gives tag "f3". d.a(false)
                    // then updates the lifecycle caps.
                    if (!this.e()) {
                        this.a(fragment, container);
                        this.b.a().a(fragment, "f" + holder.g()).a(fragment, Lifecycle.State.STARTED).d();
                        this.d.a(false);
                    } else {
                        // While e() is true, binding is retried from an observer on a, unless
                        // b.d() returns true.
                        if (this.b.d()) {
                            return;
                        }

                        this.a.a(new e() {
                            @Override
                            public void a(g source, Lifecycle.Event event) {
                                if (a_2.this.e()) {
                                    return;
                                }

                                // The observer removes itself first, so it retries at most once,
                                // and only when v.C holds for the container.
                                source.getLifecycle().b(this);
                                if (v.C(holder.B())) {
                                    a_2.this.a(holder);
                                }

                            }
                        });
                    }

                }
            }
        }
    }

    private void a(Fragment fragment, FrameLayout container) {
        // The callback unregisters itself once its own fragment's view appears; view creations for
        // other fragments are ignored.
        this.b.a(new i.a_2() {
            @Override
            public void a(i fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f == fragment) {
                    fm.a(this);
                    a_2.this.a(v, container);
                }

            }
        }, false);
    }

    /**
     * The container may hold at most one child; any other child is cleared, and the view leaves
     * its old parent first because Android rejects adding a view that already has a parent.
     */
    void a(View view, FrameLayout container) {
        if (container.getChildCount() > 1) {
            throw new IllegalStateException("Design assumption violated.");
        } else if (view.getParent() != container) {
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }

            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }

            container.addView(view);
        }
    }

    boolean e() {
        return this.b.f();
    }

    @Override
    public long b(int items) {
        return (long)items;
    }

    class a_3 {
        a_2 a;
        private long c;
        private f b;

        // Resumes the fragment of the current page and caps all other added fragments at STARTED.
        void a(boolean primaryItemChanged) {
            if (this.a.e()) {
                return;
            }

            // Nothing changes while the pager is scrolling, that is, when its scroll state is not
            // 0.
            if (this.b.getScrollState() != 0) {
                return;
            }

            if (this.a.c.c() || this.a.a() == 0) {
                return;
            }

            int currentItemPosition = this.b.getCurrentItem();
            if (currentItemPosition >= this.a.a()) {
                return;
            }

            long currentItemId = this.a.b(currentItemPosition);
            // Field c holds the last id handled; unchanged ids are skipped unless
            // primaryItemChanged forces a pass.
            if (currentItemId == this.c && !primaryItemChanged) {
                return;
            }

            Fragment currentItem = this.a.c.a(currentItemId);
            if (currentItem == null || !currentItem.isAdded()) {
                return;
            }

            this.c = currentItemId;
            p ft = this.a.b.a();
            Fragment toResume = null;

            for(int ix = 0; ix < this.a.c.b(); ++ix) {
                long itemId = this.a.c.b(ix);
                Fragment fragment = this.a.c.c(ix);
                if (fragment.isAdded()) {
                    if (itemId != this.c) {
                        ft.a(fragment, Lifecycle.State.STARTED);
                    } else {
                        toResume = fragment;
                    }

                    // Only the current page's fragment gets menu visibility.
                    fragment.setMenuVisibility(itemId == this.c);
                }
            }

            if (toResume != null) {
                ft.a(toResume, Lifecycle.State.RESUMED);
            }

            // The transaction is committed with d() only when ft.i() is false.
            if (!ft.i()) {
                ft.d();
            }

        }
    }
}
