package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the settings screens; only AppCompatActivity's own methods are used.
 */
public class BaseActivity extends AppCompatActivity {
}
