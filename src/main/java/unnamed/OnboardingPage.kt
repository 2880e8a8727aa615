package unnamed

/** One onboarding page: string ids of its title and text, and its icon (0 = the app logo). */
class OnboardingPage(@JvmField val title: Int, @JvmField val text: Int, @JvmField val icon: Int)
