/*
 * $.ajaxQueue(options): like $.ajax(options), but the requests run one after the other, in the
 * order they were queued. Returns a promise of the request's answer.
 */
(function ($) {
	var pending = [];
	var running = false;

	function next() {
		var job = pending.shift();
		if (!job) {
			running = false;
			return;
		}
		running = true;
		$.ajax(job.options)
			.done(job.deferred.resolve)
			.fail(job.deferred.reject)
			.always(next);
	}

	$.ajaxQueue = function (options) {
		var deferred = $.Deferred();
		pending.push({ options: options, deferred: deferred });
		if (!running) {
			next();
		}
		return deferred.promise();
	};
})(jQuery);
